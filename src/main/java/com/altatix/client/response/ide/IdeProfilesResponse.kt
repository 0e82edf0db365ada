package com.altatix.client.response.ide

/** The profiles of the IDEs found on this machine. */
data class IdeProfilesResponse(val profiles: List<IdeProfileResponse>)
