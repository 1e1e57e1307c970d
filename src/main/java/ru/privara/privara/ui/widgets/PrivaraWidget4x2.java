/*
 * Empty subclass; lifecycle and broadcast handling all come from PrivaraWidget.
 */
package ru.privara.privara.ui.widgets;

public class PrivaraWidget4x2 extends PrivaraWidget {}
