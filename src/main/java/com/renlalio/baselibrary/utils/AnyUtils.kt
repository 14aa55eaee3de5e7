/*
 * Extension helpers that write debug, info and error messages to Logcat and show short toasts. The
 * tag defaults to the receiver's simple class name. The overloads that take another object use
 * that object's class name as the default tag and delegate to the single-receiver versions.
 */
package com.renlalio.baselibrary.utils

import android.content.Context
import android.util.Log
import android.widget.Toast

fun Any.dLog(text: String, tag: String = javaClass.simpleName) {
    // The final tag is "myLog," plus the given tag, for example "myLog,MainActivity", so every
    // message from these helpers shares one filterable prefix.
    Log.d("myLog,$tag", text)
}

fun Any.iLog(text: String, tag: String = javaClass.simpleName) {
    Log.i("myLog,$tag", text)
}

fun Any.eLog(text: String, tag: String = javaClass.simpleName) {
    Log.e("myLog,$tag", text)
}

/** Callers that log for another object pass it first; its class name is the default tag. */
fun Any.dLog(any: Any, text: String, tag: String = any.javaClass.simpleName) = any.dLog(text, tag)

fun Any.iLog(any: Any, text: String, tag: String = any.javaClass.simpleName) = any.iLog(text, tag)

fun Any.eLog(any: Any, text: String, tag: String = any.javaClass.simpleName) = any.eLog(text, tag)

/**
 * The receiver is ignored; only the passed context is used to show the toast.
 */
fun Any.toast(context: Context, text: String) {
    Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
}

fun Context.toast(text: String) {
    Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}
