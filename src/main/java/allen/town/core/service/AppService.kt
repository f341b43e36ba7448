/*
 * Reports through an IService contract whether the app runs as its pro version.
 */
package allen.town.core.service

import com.wyjson.router.interfaces.IService

interface AppService : IService {
    fun isProVersion(): Boolean
}
