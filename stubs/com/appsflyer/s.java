// Stand-in for the AppsFlyer SDK's internal bridge: the callback type that AppsFlyerLib$1 implements.
package com.appsflyer;

import java.util.Map;

final class s {

    interface b {
        void ॱ(Map<String, String> bridgeResult);

        void ॱ(String error);
    }
}
