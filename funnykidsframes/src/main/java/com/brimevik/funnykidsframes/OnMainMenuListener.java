/*
 * Callbacks the tools menu uses to reach its host activity.
 */
package com.brimevik.funnykidsframes;

public interface OnMainMenuListener {
	public void onRefreshItemClick();
	public void onColorCorrectionItemClick();
	public void onSaveItemClick();
	public void showMainMenu();
	public void hideMainMenu();
}
