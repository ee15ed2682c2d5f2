package com.zenratia

import android.app.Activity

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout

/**
 * ナビゲーションドロワ用のToggle
 */
internal class ZenraTiaDrawerToggle(
    private val base: ZenraTiaBase,
    private val toolbar: Toolbar,
    activity: Activity,
    drawerLayout: DrawerLayout,
    navigationToolbar: Toolbar,
    openDrawerContentDescRes: Int,
    closeDrawerContentDescRes: Int
) : ActionBarDrawerToggle(activity, drawerLayout, navigationToolbar, openDrawerContentDescRes, closeDrawerContentDescRes)
