package kr.soltadex.starter.config.exception;

import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.exception.ServiceException;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;

import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * The refusals that the code throws (ServiceException, CommonException) answer as a failed DataResponse
 * with their code ("-1" where they have none) and message; other exceptions are left to Spring.
 */
@RestControllerAdvice
public class ServiceExceptionHandler {

    @ExceptionHandler(ServiceException.class)
    public DataResponse serviceException(ServiceException e) {
        return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg(e.getMsg());
    }

    @ExceptionHandler(CommonException.class)
    public DataResponse commonException(CommonException e) {
        return new DataResponse().setStatus(Status.FAILED).setCode(e.getCode()).setMsg(e.getMessage());
    }
}
