/*
 * Contract that a permission-style wizard page's presenter fills: texts for the title, the
 * description and both buttons, plus drawable ids for two logos, read once by the permission
 * screen on creation.
 */
package com.lanvino.voip.ui.wizard.presenters;

import com.lanvino.common.uiframework.presenters.AbstractPresenter;

/**
 * Base of the wizard pages shown with the permission layout: a logo, a title, a description and
 * two buttons. A logo of 0 means the page has none.
 */
public abstract class AbstractPermissionPresenter extends AbstractPresenter {

	public abstract String getTittle();

	public abstract String getDescription();

	public abstract String getLabelLeft();

	public abstract String getLabelRight();

	public abstract int getLogo();

	public abstract int getSmallLogo();
}
