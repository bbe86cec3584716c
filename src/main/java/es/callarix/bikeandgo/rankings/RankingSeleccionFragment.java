/*
 * Offers three ranking types as buttons: kilometres, average speed and time. A tap stores a
 * matching FilterRanking under "param_ranking_filter" and opens RankingListActivity with it.
 * RankingFragment reads that key to pick its header and start the first load.
 */
package es.callarix.bikeandgo.rankings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import es.callarix.bikeandgo.BikeAndGoActivity;
import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.flurry.FlurryHelper;
import es.callarix.bikeandgo.interfaces.ITabbedFragment;
import es.callarix.bikeandgo.model.FilterRanking;

public class RankingSeleccionFragment extends ITabbedFragment implements View.OnClickListener {
	
	/**
	 * Same section value as RankingFragment, so both report the ranking section through
	 * getSection.
	 */
	public static final BikeAndGoActivity.MainSections SECTION = BikeAndGoActivity.MainSections.RANKING; 

	///////////////////////////////////////////////////////////////////////////
	// Fragment variables
	///////////////////////////////////////////////////////////////////////////
	
	protected View v;

	public RankingSeleccionFragment() {
	}

	public static RankingSeleccionFragment newInstance(Bundle params) {
		RankingSeleccionFragment fragment = new RankingSeleccionFragment();
		fragment.setArguments(params);
		return fragment;
	}

	public BikeAndGoActivity.MainSections getSection() {
		return SECTION;
	}	


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.ranking_seleccion, container, false);
		
		// These three views are the only ones given this listener, so onClick only receives their
		// ids.
		View km = view.findViewById(R.id.routes_layout_button_ranking_km);
		km.setOnClickListener(this);
		View media = view.findViewById(R.id.routes_layout_button_ranking_media);
		media.setOnClickListener(this);
		View tiempo = view.findViewById(R.id.routes_layout_button_ranking_tiempo);
		tiempo.setOnClickListener(this);
		
		return view;
	}


	/**
	 * Each case puts a filter in b before the shared code below records the selection event and
	 * starts the list screen with b as extras.
	 */
	public void onClick(View v) {
		Intent i;
		Bundle b = new Bundle();
		switch(v.getId()){
		//Rankings de kilometros recorridos
		case R.id.routes_layout_button_ranking_km:
			swapFragments(BikeAndGoActivity.MainSections.RANKING, null);
			// Only the middle argument differs between the three buttons: 1 for kilometres, 2 for
			// average speed and 3 for time. These match the type values RankingFragment uses to
			// choose its header.
			b.putSerializable("param_ranking_filter", new FilterRanking(1, 1, 1));
			break;
			
		//Rankings por velocidad media
		case R.id.routes_layout_button_ranking_media:
			swapFragments(BikeAndGoActivity.MainSections.RANKING, null);
			b.putSerializable("param_ranking_filter", new FilterRanking(1, 2, 1));
			break;
			
		//Rankings por tiempo
		case R.id.routes_layout_button_ranking_tiempo:
			swapFragments(BikeAndGoActivity.MainSections.RANKING, null);
			b.putSerializable("param_ranking_filter", new FilterRanking(1, 3, 1));
			break;
		}
		FlurryHelper.get().FlurryTrack (getString(R.string.flurry_ranking_seleccion));
		i = new Intent(getActivity(), RankingListActivity.class);
		i.putExtras(b);
		// The extras become RankingFragment's arguments through RankingListActivity and
		// newInstance.
		startActivityForResult(i, 1337);
	}
	
		
}
