package com.google.android.gms.gcm;

/** Plain stand-in for the push SDK: the token scope the memory app asks for. */
public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";
}
