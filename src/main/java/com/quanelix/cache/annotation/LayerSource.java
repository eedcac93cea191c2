/*
 * Abstract per-page source that a layer asks whether annotations exist.
 */
package com.quanelix.cache.annotation;

import java.io.Serializable;

public abstract class LayerSource implements Serializable {

	public abstract boolean hasAnnotations();

}
