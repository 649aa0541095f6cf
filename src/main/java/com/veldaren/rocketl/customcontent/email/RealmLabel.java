/*
 * Stores a label for one account as a Realm object with an id, an account and a name. The state is
 * reached only through the realmGet$ and realmSet$ accessors, and the constructor lets a proxy
 * subclass attach its object context.
 */
package com.veldaren.rocketl.customcontent.email;

import io.realm.RealmLabelRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;

public class RealmLabel extends RealmObject implements RealmLabelRealmProxyInterface {

    private String id;
    private String account;
    private String name;

    public RealmLabel() {
        // Only a proxy instance gets its context injected; a plain new RealmLabel skips this step.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    @Override
    public String realmGet$account() {
        return account;
    }

    @Override
    public String realmGet$id() {
        return id;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public void realmSet$account(String account) {
        this.account = account;
    }

    @Override
    public void realmSet$id(String id) {
        this.id = id;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }
}
