/*
 * A settings element exposes three read-only links: its name, its setting as any enum constant,
 * and its parent. Each getParent call moves one level up.
 */
package com.lanvino.common.controller.settings.gui;

/** A settings screen element: its name, the setting it edits (if any) and the element it sits in. */
public interface IGuiElement
{
    String getName();

    Enum<?> getSetting();

    IGuiElement getParent();
}
