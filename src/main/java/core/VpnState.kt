package core

/** What the quick-settings tile shows: the service and the local proxy agree (ON/OFF) or not. */
enum class VpnState { OFF, STARTING, ON, PARTIAL, STOPPING }

/** The tile's answer to a tap in a given [VpnState]. */
enum class VpnAction { START, STOP, WAIT }
