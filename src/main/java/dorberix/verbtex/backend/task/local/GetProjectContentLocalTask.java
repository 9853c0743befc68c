/*
 * Fills one local project with its documents, resources and their text by delegating to
 * LocalProjectManager. The project passed in is changed in place, and the returned Result carries
 * no value. Wrong argument counts and non-local projects are rejected with ApplicationException.
 */
package dorberix.verbtex.backend.task.local;

import dorberix.verbnox.utility.Injector;
import dorberix.verbtex.backend.Result;
import dorberix.verbtex.backend.task.BaseAsyncTask;
import dorberix.verbtex.common.exception.ApplicationException;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.domain.ProjectBase;
import dorberix.verbtex.domain.local.LocalProject;

/**
 * Get local content information of the local project and fill the project.
 */
public class GetProjectContentLocalTask extends BaseAsyncTask<ProjectBase, Void>
{
    /**
     * Local Project Manager.
     */
    private final LocalProjectManager localProjectManager;

    /**
     * Logger to log relevant information and issues.
     */
    private static final ILogger logger = LogManager.getLogger();

    /**
     * Constructor.
     */
    public GetProjectContentLocalTask()
    {
        super();

        // The manager comes from Injector once per task instance rather than being built here.
        localProjectManager = Injector.inject(LocalProjectManager.class);
    }

    @Override
    protected Result<Void> doAsync(ProjectBase[] projects) throws ApplicationException
    {
        if(projects.length != 1)
            throw new ApplicationException("[doAsync] Please provide exactly 1 project to load.");

        final ProjectBase projectBase = projects[0];

        // fillProject works only on LocalProject, so any other ProjectBase subtype is rejected
        // before the cast.
        if(!(projectBase instanceof LocalProject))
            throw new ApplicationException("[doAsync] Project is not a local project.");

        final LocalProject localProject = (LocalProject) projectBase;

        // fillProject first clears the project and then refills it. If loading any text fails, its
        // ApplicationException propagates and the project may be left partly filled.
        localProjectManager.fillProject(localProject);

        return new Result<>(null);
    }
}
