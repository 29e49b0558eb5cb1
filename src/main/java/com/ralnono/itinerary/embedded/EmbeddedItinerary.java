/*
 * Connects the app to the native route-finding library. loadGraph initializes the library with the
 * itinerary data folder, language and accessibility flag, then reads a protobuf graph file and
 * passes every vertex and edge into it. computeRoute and getRoute turn the route held on the
 * native side into an Itinerary, and the other methods pass their arguments straight to single
 * native calls. Graph and route state stay in the static native library; the only Java state is
 * the loaded flag and a one-permit semaphore.
 */
package com.ralnono.itinerary.embedded;

import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Pair;

import com.ralnono.common.utils.Log;
import com.ralnono.common.utils.geom.Position;
import com.ralnono.init.EPackageType;
import com.ralnono.init.InitProvider;
import com.ralnono.itinerary.ItineraryProvider;
import com.ralnono.itinerary.entities.Itinerary;
import com.ralnono.location.LocationConstants;
import com.ralnono.proto.iti.embedded.ProtoEdge;
import com.ralnono.proto.iti.embedded.ProtoGraph;
import com.ralnono.proto.iti.embedded.ProtoItiCost;
import com.ralnono.proto.iti.embedded.ProtoVertex;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

/**
 * EmbeddedItinerary calling the native embedded itinerary library
 *
 */
public class EmbeddedItinerary
{
	/**
	 * Set only by loadGraph, to whether its last reload added the whole graph; calls that skip the
	 * reload leave it as it was.
	 */
	private boolean loaded = false;
	/**
	 * One permit, taken uninterruptibly, so loadGraph, getRoute and computeRoute run their native
	 * call sequences one at a time; each releases it in a finally block.
	 */
	private Semaphore lock = new Semaphore(1);

	public EmbeddedItinerary()
	{	 
	}

	public boolean isLoaded()
	{
		return this.loaded;
	}
	
	public boolean isPmrActivated()
	{
		return EmbeddedItineraryJNI.isPMRActivated();
	}

	public boolean loadGraph(boolean pmr_activated)
	{
		try
		{
			lock.acquireUninterruptibly();
			// Reloads when nothing is loaded yet or when the requested accessibility flag differs
			// from the one the native side reports, e.g. loaded with false and now called with
			// true; otherwise the current graph is kept and loaded is returned as is.
			if(!this.loaded || pmr_activated != isPmrActivated())
			{
				boolean graphLoaded = false;
				InitProvider iProv = InitProvider.getInstance();

				String fullDataDirPath = iProv.getDataDirPath()+"/"+EPackageType.ITINERARY.getDirName();
				// Only a positive result goes on to read the graph; zero or a negative value
				// leaves graphLoaded false, so a graph loaded earlier is no longer reported as
				// loaded.
				int res = EmbeddedItineraryJNI.init(fullDataDirPath, LocationConstants.DEBUG_MODE, iProv.getLang(), pmr_activated);
				if (res>0)
				{
					String binFilePath = fullDataDirPath+"/"+LocationConstants.ITI_FILE_NAME;
					File binFile = new File(binFilePath);
					try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(binFile))) {
						ProtoGraph.Graph proto_graph = ProtoGraph.Graph.parseFrom(in);
						// Every vertex is passed before any edge; edges refer to their endpoints
						// only by vertex id.
						for (ProtoVertex.Vertex vertex : proto_graph.getVertexList())
						{
							// Level ids are stored as strings and parsed here; a non-numeric one
							// throws NumberFormatException, which leaves this method after the
							// finally releases the lock, with loaded unchanged.
							EmbeddedItineraryJNI.addVertex(vertex.getId(), Integer.parseInt(vertex.getLocation().getLevelId()), vertex.getLocation().getX(), vertex.getLocation().getY(), vertex.getLocation().getCategory());
						}
						for (ProtoEdge.Edge edge : proto_graph.getEdgeList())
						{
							ProtoItiCost.ItiCost cost = edge.getCost();
							// The boolean cost category is sent as 1 or 0 because the native
							// signature takes an int.
							EmbeddedItineraryJNI.addEdge(edge.getId(), edge.getSrcVertexId(), edge.getDestVertexId(), edge.getComment(), cost.getFirstCost(), cost.getSecondCost(), (edge.getCostCategory()?1:0), edge.getTime(), edge.getCostInfoSrc(), edge.getCostInfoDest(), edge.getShape(), edge.getPosSrc(), edge.getPosMiddle(), edge.getPosDest(), edge.getBlocking());
						}
						// Reached only when every vertex and edge was passed; an open or parse
						// failure is logged and leaves it false.
						graphLoaded = true;
					}
					catch (FileNotFoundException e) {
						Log.d("iti","Unable open embedded itinerary graph :", e);
					}
					catch (IOException e) {
						Log.d("iti","Unable parse embedded itinerary graph :", e);
					}
				}
				this.loaded = graphLoaded;
			}
		}
		finally {
			this.lock.release();
		}
		
		return this.loaded;
	}
	
	public Itinerary getRoute()
	{
		Itinerary iti = null;
		
		try
		{
			lock.acquireUninterruptibly();
			// Reads the route already held natively, without recomputing; totals are passed as 0,
			// so the constructor sets the remaining values to 0 until they are overwritten from
			// the native figures below.
			iti = new Itinerary(EmbeddedItineraryJNI.getItinerary().getInstructions(), 0, 0, null, null);
			iti.setRemainingDistance((int)EmbeddedItineraryJNI.getRemainingDistance());
			iti.setRemainingTime((int)EmbeddedItineraryJNI.getRemainingTime());
		}
		finally {
			this.lock.release();
		}
		return iti;
	}
	
	public Itinerary computeRoute(ArrayList<Position> starts, ArrayList<Position> dests)
	{
		Itinerary iti = null;

		try
		{
			lock.acquireUninterruptibly();
			
			// Each list is flattened into parallel arrays of map id, x and y in list order, so the
			// indices the native call returns map back to positions in these lists.
			int[] src_ids = new int[starts.size()];
			double[] src_px = new double[starts.size()];
			double[] src_py = new double[starts.size()];
			for(int i = 0; i < starts.size(); i++){
				src_ids[i] = starts.get(i).getMapID();
				src_px[i] = starts.get(i).getX();
				src_py[i] = starts.get(i).getY();
			}
			int[] dest_ids = new int[dests.size()];
			double[] dest_px = new double[dests.size()];
			double[] dest_py = new double[dests.size()];
			for(int i = 0; i < dests.size(); i++){
				dest_ids[i] = dests.get(i).getMapID();
				dest_px[i] = dests.get(i).getX();
				dest_py[i] = dests.get(i).getY();
			}
			
			// A null result leaves iti null. Otherwise indices[0] picks the chosen start and
			// indices[1] the chosen destination: with three starts, two destinations and {2, 0},
			// departure is starts.get(2) and destination is dests.get(0).
			int[] indices = EmbeddedItineraryJNI.computeShortestPathMultiPoints(starts.size(), src_ids, src_px, src_py, dests.size(), dest_ids, dest_px, dest_py);
			if (indices != null)
			{
				// The native remaining time and distance become the totals, in the constructor's
				// time-then-distance order.
				iti = new Itinerary(EmbeddedItineraryJNI.getItinerary().getInstructions(), (int)EmbeddedItineraryJNI.getRemainingTime(), (int)EmbeddedItineraryJNI.getRemainingDistance(), starts.get(indices[0]), dests.get(indices[1]));
			}
		}
		finally {
			this.lock.release();
		}

		return iti;
	}
	
	/**
	 * Runs without the lock and returns the native optimizer's object uncast; optMode is sent as
	 * its integer value.
	 */
	public Object optimizeRoute(ArrayList<Position> destinations, ItineraryProvider.EOptimizationMode optMode, boolean a2pIndoorDistance, boolean withVirtual)
	{
		int[] lvl_ids = new int[destinations.size()];
		double[] loc_x = new double[destinations.size()];
		double[] loc_y = new double[destinations.size()];
		for(int i = 0; i < destinations.size(); i++)
    	{
    		lvl_ids[i] = destinations.get(i).getMapID();
    		loc_x[i] = destinations.get(i).getX();
			loc_y[i] = destinations.get(i).getY();
			
			//debug
			Log.d("debug", lvl_ids[i]+" , "+loc_x[i]+" , "+loc_y[i]);
    	}
    	
    	return EmbeddedItineraryJNI.optimizeRoute(destinations.size(), lvl_ids, loc_x, loc_y, optMode.getValue(), a2pIndoorDistance, withVirtual);
	}
	

	public Pair<Float, Boolean> setCurrentLocation(Position pos)
	{
		// The first step id is read before the location update so it can be compared with the id
		// afterwards; the pair holds the native distance as a float and whether that id changed.
		String previousFirstStepId = EmbeddedItineraryJNI.getFirstStepID();
		float distanceToRoute = (float)EmbeddedItineraryJNI.setCurrentLocation(pos.getMapID(), pos.getCoord().x, pos.getCoord().y);
		boolean changed = !previousFirstStepId.equals(EmbeddedItineraryJNI.getFirstStepID());
		return new Pair<Float, Boolean>(Float.valueOf(distanceToRoute), Boolean.valueOf(changed));
	}
	
	public PointF findInstructionIndex(int lvl, double x, double y)
	{
		return EmbeddedItineraryJNI.getInstructionIndexForPosition(lvl, x, y);
	}
	
	public RectF getBoundingRect(int lvlId)
	{
		return EmbeddedItineraryJNI.getBoundingRect(lvlId);
	}
	
	public int getLastError()
	{
		return EmbeddedItineraryJNI.getLastError();
	}
}
