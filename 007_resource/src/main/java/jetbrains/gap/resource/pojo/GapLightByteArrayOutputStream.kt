package jetbrains.gap.resource.pojo

import java.io.ByteArrayOutputStream

class GapLightByteArrayOutputStream : ByteArrayOutputStream() {
  // Returns the internal buffer without copying; only the first size() bytes are valid.
  override fun toByteArray(): ByteArray {
    // Callers must use size(), because the buffer can be longer than the data written.
    return buf
  }
}
