/*
 * Supplies the detail presenter to the dependency graph, building a new EmailDetailPresenterImpl
 * over the given email data for each request.
 */
package com.veldaren.rocketl.customcontent.email.detail;

import com.veldaren.rocketl.customcontent.email.base.EmailContract;

import dagger.Module;
import dagger.Provides;

@Module
public class EmailDetailModule {

    @Provides EmailContract.EmailDetailPresenter provideEmailDetailPresenter(EmailContract.EmailData emailData){
        return new EmailDetailPresenterImpl(emailData);
    }

}
