/*
 * Join row in the table model_effect that pairs a modelId with an effectId, both stored as LONG,
 * from schema version 1. Unlike CategoryEntity, its annotation names no daoClass.
 */
package it.tgs.facesmash.model;

import it.tgs.library.model.Annotation;
import it.tgs.library.model.Column;
import it.tgs.library.model.Entity;

@Annotation.Table(fromVersion = 1,name = "model_effect")
public class ModelEffectRelation extends Entity {
    @Annotation.Column(name = "modelId",type = Column.Type.LONG)
    private long modelId;
    @Annotation.Column(name = "effectId",type = Column.Type.LONG)
    private long effectId;

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public long getEffectId() {
        return effectId;
    }

    public void setEffectId(long effectId) {
        this.effectId = effectId;
    }
}
