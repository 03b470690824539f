// Stand-in for the host's API: an event for the audit log (the stand-in's log keeps its category, summary and affected objects).
package com.atlassian.audit.entity;

import java.util.ArrayList;
import java.util.List;

public class AuditEvent {
    private final String categoryI18nKey;
    private final String actionI18nKey;
    private final List<AuditResource> affectedObjects;

    private AuditEvent(Builder builder) {
        this.categoryI18nKey = builder.categoryI18nKey;
        this.actionI18nKey = builder.actionI18nKey;
        this.affectedObjects = builder.affectedObjects;
    }

    public static Builder fromI18nKeys(String categoryI18nKey, String actionI18nKey, CoverageLevel level) {
        return new Builder(categoryI18nKey, actionI18nKey);
    }

    public String getCategoryI18nKey() {
        return categoryI18nKey;
    }

    public String getActionI18nKey() {
        return actionI18nKey;
    }

    public List<AuditResource> getAffectedObjects() {
        return affectedObjects;
    }

    public static class Builder {
        private final String categoryI18nKey;
        private final String actionI18nKey;
        private final List<AuditResource> affectedObjects = new ArrayList<>();

        private Builder(String categoryI18nKey, String actionI18nKey) {
            this.categoryI18nKey = categoryI18nKey;
            this.actionI18nKey = actionI18nKey;
        }

        public Builder affectedObject(AuditResource resource) {
            affectedObjects.add(resource);
            return this;
        }

        /**
         * Changed values are dropped in this stub, unlike the audit API, whose events keep them.
         */
        public Builder changedValue(ChangedValue value) {
            return this;
        }

        public Builder changedValues(List<ChangedValue> values) {
            return this;
        }

        /**
         * The attribute is dropped here, unlike the audit API, whose events keep extra attributes.
         */
        public Builder extraAttribute(AuditAttribute attribute) {
            return this;
        }

        public AuditEvent build() {
            return new AuditEvent(this);
        }
    }
}
