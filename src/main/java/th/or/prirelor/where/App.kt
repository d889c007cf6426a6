/*
 * Application subclass whose onCreate adds nothing beyond the default startup.
 */
package th.or.prirelor.where

import android.app.Application

class App : Application() {

  override fun onCreate() {
    super.onCreate()
  }
}
