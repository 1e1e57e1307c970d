/*
 * Empty subclass, so all widget handling comes from PrivaraWidget.
 */
package ru.privara.privara.ui.widgets;

public class PrivaraWidget2x1 extends PrivaraWidget {}
