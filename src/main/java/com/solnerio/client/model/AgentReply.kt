package com.solnerio.client.model

import com.google.gson.annotations.SerializedName

/** Reply from a print agent. */
data class AgentReply(
    @SerializedName("Service", alternate = ["service"]) val service: String?,
    @SerializedName("PcName", alternate = ["pcName"]) val pcName: String?,
    @SerializedName("IpAddress", alternate = ["ipAddress"]) val ipAddress: String?,
    @SerializedName("ApiPort", alternate = ["apiPort"]) val apiPort: Int,
    @SerializedName("Printers", alternate = ["printers"]) val printers: List<Printer>?,
)
