// The stand-in REST stack's multipart parameters: fills a @MultipartFormParam FilePart from the request's form part of that name (Jersey multipart).
package standin;

import com.atlassian.plugins.rest.api.multipart.FilePart;
import com.atlassian.plugins.rest.api.multipart.MultipartFormParam;

import java.io.InputStream;
import java.nio.file.Files;
import java.util.function.Function;

import org.glassfish.jersey.internal.inject.AbstractBinder;
import org.glassfish.jersey.media.multipart.BodyPartEntity;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.server.ContainerRequest;
import org.glassfish.jersey.server.model.Parameter;
import org.glassfish.jersey.server.spi.internal.ValueParamProvider;

public class FilePartParams extends AbstractBinder implements ValueParamProvider {
    private static final String FORM = FilePartParams.class.getName() + ".form";

    @Override
    protected void configure() {
        bind(this).to(ValueParamProvider.class);
    }

    @Override
    public Function<ContainerRequest, ?> getValueProvider(Parameter parameter) {
        MultipartFormParam param = parameter.getAnnotation(MultipartFormParam.class);
        if (param == null || parameter.getRawType() != FilePart.class) return null;
        return request -> {
            // The parsed form is kept as a request property so that several FilePart parameters of
            // one request share one read of the body, which can be read only once.
            FormDataMultiPart form = (FormDataMultiPart) request.getProperty(FORM);
            if (form == null) {
                form = request.readEntity(FormDataMultiPart.class);
                request.setProperty(FORM, form);
            }
            FormDataBodyPart part = form.getField(param.value());
            if (part == null) return null;
            return (FilePart) file -> {
                try (InputStream in = ((BodyPartEntity) part.getEntity()).getInputStream()) {
                    Files.copy(in, file.toPath());
                }
            };
        };
    }

    @Override
    public PriorityType getPriority() {
        return Priority.HIGH;
    }
}
