/*
 * Declares no members, and takes every callback from PrivaraWidget unchanged.
 */
package ru.privara.privara.ui.widgets;

public class PrivaraWidget4x1_FactAndForecast extends PrivaraWidget {}
