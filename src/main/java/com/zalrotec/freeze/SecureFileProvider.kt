/*
 * Subclasses FileProvider unchanged, giving a separate provider class to register.
 */
package com.zalrotec.freeze

import androidx.core.content.FileProvider

class SecureFileProvider : FileProvider()
