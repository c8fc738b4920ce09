package com.syvoto.time4eid.core.manager;

import android.content.Context;

import com.syvoto.time4eid.core.manager.impl.ManagerFactory;
import com.syvoto.time4eid.core.models.OtpAccount;

/**
 * OtpAccountManagerBase offer basic functionality for easier implementation of OtpAccountManager
 *
 * 
 *
 */
public class OtpAccountManagerBase {
    
    /**
     * Public and mutable, so reassigning context or otpAccount changes which manager and account
     * sync() uses.
     */
    public Context context;

    public OtpAccount otpAccount;

    /**
     * Instantiates a new OtpAccountManagerBase
     */
    public OtpAccountManagerBase(Context context, OtpAccount otpAccount){
        this.context = context;
        this.otpAccount = otpAccount;
    }

    /**
     * Synchronize all services associated to a user
     *
     * @return the result of synchronization operation, true if executed successfully, otherwise false
     */
    public boolean sync() {
        // A manager is looked up on every call for the current context, and the stored account is
        // passed to it.
        return (ManagerFactory.getOtpAccountManager(this.context).sync(otpAccount));
    }
}
