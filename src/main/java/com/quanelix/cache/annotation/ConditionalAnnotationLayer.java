/*
 * Layer metadata with one LayerSource per page index; isConditionMet(i) asks that page's source.
 */
package com.quanelix.cache.annotation;

public class ConditionalAnnotationLayer extends AnnotationLayerInfo {

	public LayerSource [] conditions;

	public boolean isConditionMet(int i) {
		return conditions[i].hasAnnotations();
	}
}
