/*
 * Lists finished matches by loading GET_RESULTS page by page with the stored access token and
 * appending each page to a list the adapter reads by reference. PaginationState gates each load,
 * supplies the page number and records page length and has_more; onCreateView starts the first
 * load and the scroll listener asks for the rest. Every response path either reports the page or
 * stops loading, and the empty text shows only while nothing has been loaded.
 */
package app.play;

import com.velbeto.extremetour.R;

import app.api.AuthorizedApiClient;
import app.home.ResultAdapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velbeto.extremetour.Activity.SeeResultView;
import com.velbeto.extremetour.data.network.ApiEndpoint;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import pagination.PaginationState;

/**
 * The Results tab: finished matches, newest first, paged as the list nears its end. A tap opens the
 * match's winners and participants in SeeResultView.
 */
public class ResultFragment extends Fragment {

    /**
     * Sent as the limit, and compared with the page length when the server omits has_more.
     */
    public static final int PAGE_SIZE = 20;

    private RecyclerView resultsView;
    private TextView emptyView;
    private ResultAdapter adapter;
    /**
     * The adapter holds this same list, so each change here needs a matching notify call.
     */
    private final List<JSONObject> results = new ArrayList<>();
    private final PaginationState paginator = new PaginationState(PAGE_SIZE);
    private final AuthorizedApiClient apiClient = new AuthorizedApiClient();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_result, container, false);
        resultsView = rootView.findViewById(R.id.results_recycler);
        emptyView = rootView.findViewById(R.id.results_empty_text);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        resultsView.setLayoutManager(layoutManager);
        adapter = new ResultAdapter(results, this::openResult);
        resultsView.setAdapter(adapter);
        resultsView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls within 5 items of the end ask for the next page.
                if (dy > 0 && layoutManager.findLastVisibleItemPosition() + 5 >= layoutManager.getItemCount()) {
                    loadResults();
                }
            }
        });

        // A recreated view starts over from the first page.
        results.clear();
        // Resetting together with clearing keeps the next page number in step with the now-empty
        // list.
        paginator.reset();
        loadResults();
        return rootView;
    }

    private void loadResults() {
        // Each path below that does not report a page calls stopLoading, including the
        // missing-token case.
        if (!paginator.canLoad()) return;

        String accessToken = requireContext().getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE)
                .getString("access_token", null);
        if (accessToken == null) {
            paginator.stopLoading();
            Toast.makeText(requireContext(), "Authentication required", Toast.LENGTH_SHORT).show();
            return;
        }

        String query = "page=" + paginator.nextPage() + "&limit=" + PAGE_SIZE;
        apiClient.getWithToken(ApiEndpoint.GET_RESULTS, query, accessToken, new AuthorizedApiClient.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // Responses can arrive after the fragment is detached, when requireContext would
                // throw.
                if (!isAdded()) return;
                JSONArray resultsArray = response.optJSONArray("results");
                // success false or a missing results array counts as a failed page, and the
                // server's error text is shown when there is one.
                if (!response.optBoolean("success", false) || resultsArray == null) {
                    paginator.stopLoading();
                    Toast.makeText(requireContext(), response.optString("error", "Failed to load results"), Toast.LENGTH_SHORT).show();
                    emptyView.setVisibility(results.isEmpty() ? View.VISIBLE : View.GONE);
                    return;
                }
                int oldSize = results.size();
                for (int i = 0; i < resultsArray.length(); i++) {
                    // Entries that are not objects are skipped, so fewer rows can be added than
                    // the array holds, while onPageLoaded still gets the array's full length.
                    JSONObject result = resultsArray.optJSONObject(i);
                    if (result != null) {
                        results.add(result);
                    }
                }
                // Only the appended range is announced, so existing rows keep their positions; an
                // empty page announces an empty range.
                adapter.notifyItemRangeInserted(oldSize, results.size() - oldSize);
                // Without has_more, a full page means there may be another.
                paginator.onPageLoaded(resultsArray.length(),
                        response.optBoolean("has_more", resultsArray.length() >= PAGE_SIZE));
                emptyView.setVisibility(results.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onFailure(int statusCode, String responseBody, Throwable error) {
                // stopLoading runs before the isAdded check, so the paginator is freed even when
                // the view is gone.
                paginator.stopLoading();
                if (!isAdded()) return;
                Log.e("ResultFragment", "HTTP " + statusCode + ": " + (error != null ? error.getMessage() : responseBody));
                // Only 401 gets the session message; any other status gets the connection message.
                if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    Toast.makeText(requireContext(), "Session expired. Please login again.", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(requireContext(), "Failed to load results. Check your connection.", Toast.LENGTH_SHORT).show();
                }
                emptyView.setVisibility(results.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * The extras are the ones SeeResultView reads.
     */
    private void openResult(JSONObject result) {
        Intent intent = new Intent(requireContext(), SeeResultView.class);
        // An absent matchno becomes -1, absent prizes and fee become 0 and absent texts become "".
        intent.putExtra("matchno", result.optInt("matchno", -1));
        intent.putExtra("matchtitle", result.optString("matchtitle"));
        intent.putExtra("date", result.optString("date"));
        intent.putExtra("time", result.optString("time"));
        intent.putExtra("winprize", result.optInt("winprize"));
        intent.putExtra("perkill", result.optInt("perkill"));
        intent.putExtra("entryfee", result.optInt("entryfee"));
        startActivity(intent);
    }
}
