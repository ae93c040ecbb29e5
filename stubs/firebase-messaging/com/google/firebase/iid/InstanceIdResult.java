// Stand-in for Firebase's instance id result: what FirebaseInstanceId hands back.
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getToken();
}
