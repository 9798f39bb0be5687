package cz.alvidor.eforce.cangui;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.task.TaskSchedulerBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

@EnableScheduling
@SpringBootApplication
public class CanguiApplication {

    public static void main(String[] args) {
        SpringApplication.run(CanguiApplication.class, args);
    }

    /**
     * Scheduler for the session checks and the STOMP heartbeats. It stands outside the WebSocket
     * configuration, so WebSocketSecurityConfig gets it without a circular reference.
     */
    @Bean
    @Primary
    public ThreadPoolTaskScheduler taskScheduler(TaskSchedulerBuilder builder) {
        return builder.build();
    }

}
