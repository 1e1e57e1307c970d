/*
 * No code of its own, so resize and update handling are inherited.
 */
package ru.privara.privara.ui.widgets;

public class PrivaraWidget4x2Resizable extends PrivaraWidget {}
