/*
 * Immutable holder for one rule record: its id, text, category, and creation and update timestamps
 * kept as strings. The fields are public final and set once in the constructor, and each getter
 * returns its field unchanged.
 */
package app.data;

public class RuleEntity {
    public final int id;
    public final String ruleText;
    public final String ruleCategory;
    public final String createdAt;
    public final String updatedAt;

    public RuleEntity(int id, String ruleText, String ruleCategory, String createdAt, String updatedAt) {
        this.id = id;
        this.ruleText = ruleText;
        this.ruleCategory = ruleCategory;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }

    public int getId() { return id; }
    public String getRuleText() { return ruleText; }
    public String getRuleCategory() { return ruleCategory; }
    public String getCreatedAt() { return createdAt; }
    public String getUpdatedAt() { return updatedAt; }
}
