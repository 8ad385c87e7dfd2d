package unnamed;

/**
 * Called by a Campaign panel with itself after the panel closes.
 */
public interface CampaignStep {
    void onPanelClosed(Campaign campaign);
}
