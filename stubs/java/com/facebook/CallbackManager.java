// Stand-in for the Facebook SDK's com.facebook.CallbackManager (the app uses it as a field type only).
package com.facebook;

public interface CallbackManager {
}
