package com.zenlerel;

public final class Constants {
    /**
     * Id of the notification channel of TorchService's foreground notification.
     */
    public static final String CHANNEL_ID = "torch_channel";

    private Constants() {
    }
}
