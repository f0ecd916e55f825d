package tv.brironex.app

import okhttp3.OkHttpClient

/** Client HTTP partagé (relais, ExoPlayer, téléchargement VLC) : sans délai global d'appel,
 *  il porte des flux en direct sans fin et un téléchargement de 22 Mo. */
object Net {
    val http: OkHttpClient = OkHttpClient()
}
