/*
 * Shows the team section. onCreateView inflates the layout and reads the current user once. That
 * user's paisId decides which logo shows and whether the shop entry is visible. The four text
 * entries share one click listener. It maps the tapped view to a URL string resource, records a
 * tracking event for it, and opens the URL with an ACTION_VIEW intent. When the user's paisId is
 * 61, the team, news and multimedia entries all open the same fixed address instead of their own
 * resources.
 */
package es.callarix.bikeandgo.team;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import es.callarix.bikeandgo.BikeAndGoActivity;
import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.flurry.FlurryHelper;
import es.callarix.bikeandgo.interfaces.ITabbedFragment;
import es.callarix.bikeandgo.model.BGUser;
import es.callarix.bikeandgo.model.DataModel;

public class TeamFragment extends ITabbedFragment {

    /**
     * Fixed section id, returned by getSection.
     */
    public final static BikeAndGoActivity.MainSections SECTION = BikeAndGoActivity.MainSections.TEAM;
    /**
     * Set in onCreateView; null when DataModel has no current user, and a null user takes the
     * non-61 branch in every check.
     */
    protected BGUser user;

    /**
     * Factory that only attaches the given bundle as arguments; nothing in this class reads them
     * back.
     */
    public static TeamFragment newInstance(Bundle params) {
        TeamFragment f = new TeamFragment();
        f.setArguments(params);
        return f;
    }

    private View.OnClickListener onItemClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Fallback for an id not listed below; every view wired in onCreateView has its own
            // case, so this only applies if another view gets this listener.
            String url = getActivity().getString(R.string.movistar_team_default_url);

            switch (v.getId()) {
                case R.id.myteam_team_textview:
                    if (user != null && user.getPaisId() == 61) {
                        url = "http://kunayali.com/#teams";
                    } else {
                        url = getActivity().getString(R.string.movistar_team_equipo_url);
                    }
                    FlurryHelper.get().FlurryTrack(getString(R.string.flurry_team_equipo));
                    break;
                case R.id.myteam_news_textview:
                    if (user != null && user.getPaisId() == 61) {
                        url = "http://kunayali.com/#teams";
                    } else {
                        url = getActivity().getString(R.string.movistar_team_noticias_url);
                    }
                    FlurryHelper.get().FlurryTrack(getString(R.string.flurry_team_noticias));
                    break;
                case R.id.myteam_multimedia_textview:
                    if (user != null && user.getPaisId() == 61) {
                        url = "http://kunayali.com/#teams";
                    } else {
                        url = getActivity().getString(R.string.movistar_team_multimedia_url);
                    }
                    FlurryHelper.get().FlurryTrack(getString(R.string.flurry_team_multimedia));
                    break;
                // No paisId check here, because the shop entry is hidden when paisId is 61.
                case R.id.myteam_shop_textview:
                    url = getActivity().getString(R.string.movistar_team_tienda_url);
                    FlurryHelper.get().FlurryTrack(getString(R.string.flurry_team_tienda_online));
                    break;
                default:
                    break;
            }

            // The intent fires even for the fallback URL, so each click hands off to whatever
            // activity handles the link.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            getActivity().startActivity(i);
        }
    };

    @Override
    public BikeAndGoActivity.MainSections getSection() {
        return SECTION;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        FlurryHelper.get().FlurryTrack(getString(R.string.flurry_team));
        View view = inflater.inflate(R.layout.team_layout, container, false);
        // Read before the visibility choice below and before any click, since both branch on it.
        user = DataModel.get(getActivity()).getCurrentUser();

        View team = view.findViewById(R.id.myteam_team_textview);
        View news = view.findViewById(R.id.myteam_news_textview);
        View multimedia = view.findViewById(R.id.myteam_multimedia_textview);
        View shop = view.findViewById(R.id.myteam_shop_textview);
        View logo = view.findViewById(R.id.movistar_team_logo);
        View logoEcuador = view.findViewById(R.id.movistar_team_ecuador_logo);

        // Example: a user with paisId 61 sees only the alternative logo and no shop entry; any
        // other user, or no user, sees the main logo and the shop.
        if (user != null && user.getPaisId() == 61) {
            shop.setVisibility(View.GONE);
            logo.setVisibility(View.GONE);
            logoEcuador.setVisibility(View.VISIBLE);
        } else {
            shop.setVisibility(View.VISIBLE);
            logo.setVisibility(View.VISIBLE);
            logoEcuador.setVisibility(View.GONE);
        }

        // The two logos get no listener, so only these four entries react to taps.
        team.setOnClickListener(onItemClick);
        news.setOnClickListener(onItemClick);
        multimedia.setOnClickListener(onItemClick);
        shop.setOnClickListener(onItemClick);

        return view;
    }
}
