package com.aldenor.orpheodroidui.menu.trigger.api;

/**
 * The one BleTriggeringV2 of the app: it holds the BleScan started by the loading screen, so that
 * the action bar, the tours screens and the triggering activity reach the same scan.
 */
public class BleTriggeringManager extends BleTriggeringV2 {

    private static BleTriggeringManager instance;

    public static synchronized BleTriggeringManager getInstance() {
        if (instance == null) {
            instance = new BleTriggeringManager();
        }
        return instance;
    }

    private BleTriggeringManager() {
    }
}
