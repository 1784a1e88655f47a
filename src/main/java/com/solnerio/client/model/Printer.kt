package com.solnerio.client.model

import com.google.gson.annotations.SerializedName

/** A printer reported by an agent. */
data class Printer(
    @SerializedName("Name", alternate = ["name"]) val name: String?,
    @SerializedName("IsDefault", alternate = ["isDefault"]) val isDefault: Boolean,
    @SerializedName("IsLocal", alternate = ["isLocal"]) val isLocal: Boolean,
    @SerializedName("IsNetwork", alternate = ["isNetwork"]) val isNetwork: Boolean,
)
