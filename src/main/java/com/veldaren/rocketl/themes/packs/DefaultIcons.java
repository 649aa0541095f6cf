package com.veldaren.rocketl.themes.packs;

/**
 * The chooser's "default icons" row: the apps' own icons, no icon pack.
 */
public class DefaultIcons {
}
