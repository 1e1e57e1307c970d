/*
 * Empty subclass that onDeleted recognises by class name as 4x3.
 */
package ru.privara.privara.ui.widgets;

public class PrivaraWidget4x3Ext extends PrivaraWidget {}
