/*
 * ActivityFile that also carries its BGRoute and a job file path. Two RouteFiles are equal when
 * their routes are equal; any other object falls back to ActivityFile's equals.
 */
package es.callarix.bikeandgo.model;

public class RouteFile extends ActivityFile {
    private static final long serialVersionUID = -5370343579564117836L;
    private BGRoute mRoute;
    private String jobFilePath;

    public RouteFile(BGRoute route, BGRouteActivity activity) {
        super(activity);
        this.setRoute(route);
    }

    public BGRoute getRoute() {
        return mRoute;
    }

    public void setRoute(BGRoute route) {
        this.mRoute = route;
    }

    public String getJobFilePath() {
        return jobFilePath;
    }
    
    public void setJobFilePath(String jobfilepath) {
        this.jobFilePath = jobfilepath;
    }

    @Override
    public boolean equals(Object o) {
        // Two RouteFiles with equal routes count as equal even when their activity or jobFilePath
        // differ.
        if (o instanceof RouteFile)
            return ((RouteFile) o).getRoute().equals(mRoute);

        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Follows equals: RouteFiles with equal routes hash alike.
        return mRoute != null ? mRoute.hashCode() : 0;
    }
}
