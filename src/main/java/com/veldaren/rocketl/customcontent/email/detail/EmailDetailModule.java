package com.veldaren.rocketl.customcontent.email.detail;

import com.veldaren.rocketl.customcontent.email.base.EmailContract;

import dagger.Module;

@Module
public class EmailDetailModule {

    EmailContract.EmailDetailPresenter provideEmailDetailPresenter(EmailContract.EmailData emailData){
        return new EmailDetailPresenterImpl(emailData);
    }

}
