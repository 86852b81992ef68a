package cloud.ixmerio.sdk.shorts

/**
 * Commands sent to the YouTube player. The GET entries ask for a value rather than change
 * playback.
 */
internal enum class IxmeRioShortformYoutubeSendingMessage {

    /**
     * @description
     * play video
     * */
    SDK_YTP_PLAY_VIDEO,

    /**
     * @description
     * pause video
     * */
    SDK_YTP_PAUSE_VIDEO,

    /**
     * @see IxmeRioShortformYoutubeMessageSdkYtpSeekTo
     *
     * @description
     * seek video
     * */
    SDK_YTP_SEEK_TO,

    /**
     * @description
     * mute video
     * */
    SDK_YTP_MUTE,

    /**
     * @description
     * unmute video
     * */
    SDK_YTP_UNMUTE,

    /**
     * @description
     * request muted state
     * */
    SDK_YTP_GET_IS_MUTED,

    /**
     * @description
     * request player state
     * */
    SDK_YTP_GET_PLAYER_STATE,

    /**
     * @description
     * request current time
     * */
    SDK_YTP_GET_CURRENT_TIME,

    /**
     * @description
     * request duration
     * */
    SDK_YTP_GET_DURATION,

    /**
     * @description
     * destroy and reload player
     * */
    SDK_YTP_DESTROY_AND_RELOAD,

    /**
     * This semicolon closes the entry list. Any members added to the enum go after it.
     */
    ;

}
