// Stand-in for the Messenger SDK's thread parameters (Facebook's sharing service): the app only
// holds a field of this type.
package com.facebook.messenger;

public class MessengerThreadParams {
}
