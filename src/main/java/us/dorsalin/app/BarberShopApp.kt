/*
 * Sets up Network once per process, then creates the SettingsStore that activities read.
 */
package us.dorsalin.app

import android.app.Application
import us.dorsalin.app.data.Network
import us.dorsalin.app.data.SettingsStore

/** Container sencillo: inicializa Network y expone SettingsStore. */
class BarberShopApp : Application() {
    /**
     * Reading it before onCreate assigns it throws.
     */
    lateinit var settings: SettingsStore
        private set

    override fun onCreate() {
        super.onCreate()
        Network.init(this)
        settings = SettingsStore(this)
    }
}
