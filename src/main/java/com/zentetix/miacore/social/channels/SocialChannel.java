package com.zentetix.miacore.social.channels;

/**
 * A social network the user can log in with: login fetches the user's data once logged in, and
 * each call reports to the given listener.
 */
public interface SocialChannel
{
    void login(OnResponseListener response);

    void logout(OnResponseListener listener);

    void getUserData(OnResponseListener response);

    boolean sessionIsActive();
}
