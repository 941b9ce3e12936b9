/*
 * Holds the visual settings picked for the route guard widget: a theme plus drawable resources and
 * colors for the widget's parts.
 */
package com.fenleren.genys.routeguard

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes

/**
 * Being a data class, two appearances are equal when all seven values match.
 */
data class RouteGuardWidgetAppearance(
    val theme: RouteGuardWidgetTheme,
    @DrawableRes val rootBackgroundRes: Int,
    @DrawableRes val tileBackgroundRes: Int,
    @ColorInt val titleColor: Int,
    @ColorInt val metaPrimaryColor: Int,
    @ColorInt val metaSecondaryColor: Int,
    @ColorInt val tileTextColor: Int,
)
