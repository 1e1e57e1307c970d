/*
 * Adds no code, and inherits every widget callback from PrivaraWidget.
 */
package ru.privara.privara.ui.widgets;

public class PrivaraWidget1x1 extends PrivaraWidget {}
