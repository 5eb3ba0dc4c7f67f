package jetbrains.jetpass.server.main

import webr.framework.url.HostToBaseUrlConfiguration

/** The hub's base URL: the one configured ("jetbrains.hub.base-url"), else the default set at start. */
class HubHostToBaseConfiguration : HostToBaseUrlConfiguration()
