/*
 * Stand-in for the ad SDK's native ad templates (com.admatrix), which no package registry serves.
 */
package com.admatrix.nativead.template;

public enum TemplateStyle {
    SPLASH,
    BANNER_2
}
