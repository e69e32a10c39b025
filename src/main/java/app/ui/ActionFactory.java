/*
 * Sends one user choice about a game to the server and picks what runs next. The constructor
 * stores the activity, game, chosen values and mode. run() reads values[0], sends a PUT or POST
 * through activity.api.request, and returns a Runnable built from the outcome. SendDialogListener
 * creates it with mode 0 or 1 and hands it to an ActivityActionTask.
 */
package app.ui;

import org.json.JSONException;
import org.json.JSONObject;

import top.norlazo.return32.CatalogActivity;

public final class ActionFactory {
    public final int mode;
    public final CatalogActivity activity;
    public final GameInfo game;
    public final int[] values;

    public ActionFactory(CatalogActivity activity, GameInfo game, int[] values, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.game = game;
        this.values = values;
    }

    // Sends a rating (mode 0) or a report (other modes) and returns the
    // follow-up to run with the result.
    public final Runnable run() throws ApiException {
        switch (mode) {
            case 0:
                // values[0] is zero-based, so 0 sends 1 star and 4 sends 5 stars.
                int stars = values[0] + 1;
                Rating response;
                try {
                    // The JSONException from building the body or from Rating.fromJson
                    // becomes an ApiException carrying a user-facing message.
                    response = Rating.fromJson(activity.api.request("PUT", "games/" + game.id + "/rating",
                            new JSONObject().put("stars", stars), true));
                } catch (JSONException e) {
                    throw new ApiException("the server could not do it, please try later");
                }
                return new CatalogTask(activity, game, response, values, 3);
            default:
                // values[0] indexes ApiClient.REPORT_REASONS directly, so an index outside that
                // array throws ArrayIndexOutOfBoundsException before any request is made.
                String reason = ApiClient.REPORT_REASONS[values[0]];
                try {
                    activity.api.request("POST", "games/" + game.id + "/report",
                            new JSONObject().put("reason", reason), true);
                } catch (JSONException e) {
                    throw new ApiException("the server could not do it, please try later");
                }
                // The report's response is not read, and the follow-up is always a ReviewTask with
                // mode 1.
                return new ReviewTask(activity, game, 1);
        }
    }
}
