package com.lambda.common.utils.utilcode.util

import android.app.Application

object Utils {
    /**
     * The process's Application, as the framework's ActivityThread holds it.
     */
    fun getApp(): Application =
        Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Application
}
