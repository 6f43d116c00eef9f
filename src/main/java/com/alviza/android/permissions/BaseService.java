/*
 * Empty abstract Service base that adds no behavior of its own.
 */
package com.alviza.android.permissions;

import android.app.Service;

public abstract class BaseService extends Service {
}
