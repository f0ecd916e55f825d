/*
 * Callbacks a screen, page or player hands to the hub's card rows and lists.
 */
package tv.brironex.app

import org.json.JSONObject

interface NhHost {
    /** OK sur une carte ; type = genre de la liste, ou "more" / "skel". */
    fun click(it: JSONObject, type: String)
    fun focus(it: JSONObject, type: String) {}
    /** État sélectionné d'une puce. */
    fun chipOn(id: String): Boolean = false
    /** LEFT sur la première carte ; true si l'hôte la prend. */
    fun leftEdge(): Boolean = false
}
