package com.google.android.gms.iid;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/**
 * Plain stand-in for the push SDK's instance id (no push service here): getToken makes a fresh local token for
 * the sender and scope, kept until deleteInstanceID.
 */
public class InstanceID {

    private static InstanceID instance;
    private String id;

    private InstanceID() {
    }

    public static synchronized InstanceID getInstance(Context context) {
        if (instance == null)
            instance = new InstanceID();
        return instance;
    }

    public synchronized void deleteInstanceID() throws IOException {
        id = null;
    }

    public synchronized String getToken(String authorizedEntity, String scope) throws IOException {
        if (id == null)
            id = UUID.randomUUID().toString();
        return id + ":" + authorizedEntity + ":" + scope;
    }
}
