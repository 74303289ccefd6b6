package q.rorbin.badgeview;

import android.view.View;

/**
 * Stand-in for the badge library's badge (not served by Maven Central): a small text label drawn
 * at the top-end corner of a target view. Setters return the badge for chaining.
 */
public interface Badge {
    Badge bindTarget(View targetView);

    /** Shows the text; null or empty text hides the badge. */
    Badge setBadgeText(String badgeText);

    Badge setBadgeTextColor(int color);

    Badge setBadgeBackgroundColor(int color);

    Badge setBadgeTextSize(float size, boolean isSpValue);

    Badge setBadgePadding(float padding, boolean isDpValue);

    /** Distance from the target's end (x) and top (y) edges. */
    Badge setGravityOffset(float offsetX, float offsetY, boolean isDpValue);

    Badge setShowShadow(boolean showShadow);

    void hide(boolean animate);
}
