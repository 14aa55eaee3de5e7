/*
 * Data class holding a user id, grade, float price and subject.
 */
package com.renlalio.baselibrary.bean

data class PayBean(val userId: String, val grade: String, val price: Float, val subject: String)
