/*
 * Contract a host activity implements to receive menu visibility requests and one callback per
 * menu button.
 */
package com.brimevik.loveromanticframes;

public interface OnMainMenuListener {
    void showMainMenu();
    void hideMainMenu();

    void onSaveItemClick();
    void onColorCorrectionItemClick();
    void onRefreshItemClick();
}
