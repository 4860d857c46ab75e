// Stand-in for the map SDK's com.mapbox.common.Buffer: the memory a read stream writes into.
package com.mapbox.common

import com.mapbox.bindgen.DataRef

class Buffer(val data: DataRef)
