/*
 * Immutable animal record; data-class equality compares all four fields.
 */
package com.valrobex.gouyu.bean

import androidx.annotation.DrawableRes

data class AnimalBean(val name: String, val url: String, @DrawableRes val img: Int, val id: Int)
