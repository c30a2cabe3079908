// Stand-in name for the telemetry data that v_2.accept sends: the real TelemetryData.
package com.google.android.gms.common.internal

typealias x_2 = TelemetryData
